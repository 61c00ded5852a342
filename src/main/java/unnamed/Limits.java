/*
 * A single static flag, false by default, with no code here.
 */
package unnamed;

/**
 * enabled shifts the portrait of the stats panel; nothing sets it.
 */
public final class Limits {

    public static boolean enabled = false;
}
