/*
 * Holds one static flag, false unless other code changes it.
 */
package unnamed;

/**
 * Connection settings. secure picks "ssl://" instead of "socket://" for the game server.
 */
public final class NetConfig {

    public static boolean secure = false;
}
