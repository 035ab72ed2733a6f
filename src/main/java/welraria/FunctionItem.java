package welraria;

/**
 * プリンタの機能項目
 */
public class FunctionItem {
}
