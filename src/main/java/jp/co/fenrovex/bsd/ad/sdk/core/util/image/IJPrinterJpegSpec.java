/*
 * Decides whether a JPEG, described by a BaselineInfo, meets fixed printing limits on size, colour
 * layout and sampling factors. hasPrintableColorSpace routes on the component count: one component
 * must be a Y component with 1x1 sampling, and three components go to the YCbCr table check. Any
 * other count, including four, is rejected.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.util.image;

import java.util.Arrays;

public class IJPrinterJpegSpec {

    // 1コンポーネントの場合はグレースケール、3コンポーネントの場合はYCbCrとみなす
    private static final int[] SUPPORTED_GRAYSCALE_SAMPLING_FACTOR = {
            1, 1
    };

    private static final int[][] SUPPORTED_YCBCR_SAMPLING_FACTORS = {
            // horizontal_y, vertical_y, horizontal_cb, vertical_cb, horizontal_cr, vertical_cr
            { 1, 1, 1, 1, 1, 1 },
            { 2, 1, 1, 1, 1, 1 },
            { 1, 2, 1, 1, 1, 1 },
            { 2, 2, 1, 1, 1, 1 }
    };

    private IJPrinterJpegSpec(){
        // nop
    }

    /**
     * 画像サイズが最大サイズに収まっているか
     *
     * @param baseline 画像情報
     * @param maxWidth 許容最大横幅
     * @param maxHeight 　許容最大縦幅
     * @return <TRUE> 最大サイズ以内<br>
     * <FALSE> baselineがnull or 最大サイズ外
     */
    public static boolean isSizeWithin(BaselineInfo baseline, int maxWidth, int maxHeight) {
        return baseline != null && baseline.width <= maxWidth && baseline.height <= maxHeight;
    }

    /**
     *  Jpegの色空間とサンプリングファクタが印刷可能か
     * @param baseline 画像情報
     * @return <TRUE> 印刷可能<br>
     * <FALSE> baselineがnull or 印刷不可
     */
    public static boolean hasPrintableColorSpace(BaselineInfo baseline) {
        if (baseline == null) {
            return false;
        }
        // Four components (PLANES_CMYK) fall to the default branch and are reported as not
        // printable.
        switch (baseline.components.length) {
            case BaselineInfo.PLANES_YCBCR:
                return hasPrintableYcbcrSamplingFactor(baseline.components);
            case BaselineInfo.PLANES_GRAYSCALE:
                return baseline.components[0].id == BaselineInfo.COMPONENT_ID_Y
                        && baseline.components[0].verticalSamplingFactor == 1
                        && baseline.components[0].horizontalSamplingFactor == 1;
            default:
                return false;
        }
    }

    private static boolean hasPrintableYcbcrSamplingFactor(BaselineInfo.Component[] desc) {
        // The -1 defaults make a set with a missing id fail: for example, two Y components and one
        // Cr leave the Cb entries at -1, which no table row matches. A repeated id overwrites the
        // earlier values.
        int[] params = { -1, -1, -1, -1, -1, -1 }; // Y, Cb, Cr 順に横縦のサンプリングファクタ
        for (BaselineInfo.Component c : desc) {
            switch (c.id) {
                case BaselineInfo.COMPONENT_ID_Y:
                    params[0] = c.horizontalSamplingFactor;
                    params[1] = c.verticalSamplingFactor;
                    break;
                case BaselineInfo.COMPONENT_ID_CB:
                    params[2] = c.horizontalSamplingFactor;
                    params[3] = c.verticalSamplingFactor;
                    break;
                case BaselineInfo.COMPONENT_ID_CR:
                    params[4] = c.horizontalSamplingFactor;
                    params[5] = c.verticalSamplingFactor;
                    break;
                default:
                    return false;
            }
        }
        // Whole-array comparison against each allowed row: Y 2x1 with Cb and Cr 1x1 gives
        // {2,1,1,1,1,1}, which matches the second row.
        for (int[] f : SUPPORTED_YCBCR_SAMPLING_FACTORS) {
            if (Arrays.equals(params, f)) {
                return true;
            }
        }
        return false;
    }
}
