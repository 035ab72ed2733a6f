package welraria;

/**
 * プリンタの設定項目
 */
public class SettingItem {
}
