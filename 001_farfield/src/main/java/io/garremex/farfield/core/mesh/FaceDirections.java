package io.garremex.farfield.core.mesh;

/**
 * 原点から見て表を向きうる面の方向ビットマスクを返す。ビット位置は {@link Quad} の方向番号で、
 * 軸ごとに 2 ビット（負側、正側）。判定には {@link #MARGIN} 分の余裕を持たせる。
 */
public final class FaceDirections {

    /** 六面すべてが可 */
    public static final int ALL = 0b111111;
    private static final float MARGIN = 1.0F;

    private FaceDirections() {}

    /**
     * Each axis fills two bits in Quad direction order: X bits 0-1, Y bits 2-3, Z bits 4-5.
     */
    public static int front(float minX, float minY, float minZ, float size) {
        return axis(minX, size)
                | axis(minY, size) << 2
                | axis(minZ, size) << 4;
    }

    private static int axis(float min, float size) {
        int mask = 0;
        // With min -3 and size 2 the far edge is -1, which is not above -MARGIN, so the negative
        // face is dropped.
        if (min + size > -MARGIN) {
            mask |= 0b01; // 負側の面（NEG_* = direction 偶数）
        }
        if (min < MARGIN) {
            mask |= 0b10; // 正側の面（POS_* = direction 奇数）
        }
        return mask;
    }
}
