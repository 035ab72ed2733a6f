package jp.co.fenrovex.bsd.ad.sdk.core.network;

/**
 * プリンタとの通信路の共通インタフェース
 */
public interface IjSocket {

    /**
     * @param address 接続先
     * @return 0=成功、-1=再試行可能な失敗、その他=異常
     */
    int open(String address);

    /**
     * @return 受信したデータ、失敗時は null
     */
    byte[] read();

    /**
     * @return 送信したサイズ、負値は異常
     */
    int write(byte[] data, int offset, int length);

    void close();
}
