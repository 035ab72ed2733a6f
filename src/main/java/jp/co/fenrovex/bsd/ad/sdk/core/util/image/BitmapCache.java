/*
 * Fixed-size, synchronized ring buffer that maps int ids to Bitmaps. init must run before anything
 * is stored; until then, and after free, flg_onmemory is false and every method returns an empty
 * result.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.util.image;

import android.graphics.Bitmap;

public class BitmapCache {

    private Bitmap thumb[] = null;
    private int id[];
    private int max_size;
    private int target;
    public boolean flg_onmemory;

    synchronized public void init(int size) {
        // 仕様変更やパラメータ指定間違い等を想定し、例外発生で対応できるように
        if (size < 1) {
            throw new IllegalArgumentException();
        // パラメータミスなどの不正操作でメモリ枯渇しないようMAX値を制限
        } else if (size > ImageDefine.ON_MEMORY_SIZE) {
            size = ImageDefine.ON_MEMORY_SIZE;
        }

        flg_onmemory = false;
        thumb = new Bitmap[size];
        id = new int[size];
        for (int s_loop = 0; s_loop < size; s_loop++) {
            thumb[s_loop] = null;
            id[s_loop] = -1;
        }

        max_size = size;
        target = 0;
        flg_onmemory = true;
    }

    synchronized public void free() {
        if (flg_onmemory && thumb != null) {
            for (int s_loop = 0; s_loop < max_size; s_loop++) {
                if (thumb[s_loop] != null) {
                    thumb[s_loop] = null;
                }
            }

            System.gc();
            thumb = null;
            id = null;
            max_size = 0;
            target = 0;
            flg_onmemory = false;
        }
    }

    synchronized public void setImage(int id, Bitmap bitmap) {
        if (!flg_onmemory) {
            return;
        }

        if (bitmap == null || id < 0 || thumb == null ) {
            return;
        }

        // When the buffer is full, writing wraps to slot 0 and overwrites the oldest entry; an id
        // stored twice takes two slots, since there is no duplicate check.
        if (target >= max_size) {
            target = 0;
        }
        this.id[target] = id;
        this.thumb[target] = bitmap;
        target++;
    }

    synchronized public Bitmap getImage(int id) {
        if (!flg_onmemory) {
            return null;
        }

        if (thumb == null) {
            return null;
        }

        // Linear scan from slot 0; with duplicate ids, the lowest-index slot wins.
        for (int s_index = 0; s_index < max_size; s_index++) {
            if (this.id[s_index] == id) {
                return thumb[s_index];
            }
        }

        return null;
    }

    synchronized public boolean exist(int id) {
        if (!flg_onmemory) {
            return false;
        }

        if (thumb == null) {
            return false;
        }

        if (max_size <= 0) {
            return false;
        }

        for (int s_index = 0; s_index < max_size; s_index++) {
            if (this.id[s_index] == id) {
                return true;
            }
        }

        return false;
    }

    synchronized public int getSize() {
        if (!flg_onmemory) {
            return 0;
        }

        return thumb != null ? max_size : 0;
    }
}
