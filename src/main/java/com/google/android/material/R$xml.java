/*
 * Publishes integer identifiers for XML resources that configure standalone badges, their gravity
 * variants and offset.
 */
package com.google.android.material;

public final class R$xml {
    /**
     * Compile-time constants, so referencing code inlines these values.
     */
    public static final int standalone_badge = 0x7f130001;
    public static final int standalone_badge_gravity_bottom_end = 0x7f130002;
    public static final int standalone_badge_gravity_bottom_start = 0x7f130003;
    public static final int standalone_badge_gravity_top_start = 0x7f130004;
    public static final int standalone_badge_offset = 0x7f130005;
}
