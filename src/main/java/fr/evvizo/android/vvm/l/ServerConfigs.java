/*
 * Static registry of named ServerConfig entries, filled once by the static initializer with a
 * single entry. getConfig only reads the map and returns null for any name not registered.
 */
package fr.evvizo.android.vvm.l;

import fr.evvizo.android.vvm.util.StringConstants;

import java.util.HashMap;
import java.util.Map;

public class ServerConfigs {
    private static final Map<String, ServerConfig> configs;

    static {
        configs = new HashMap<String, ServerConfig>();
        ServerConfigs.configs.put("Iliad", new ServerConfig(ProtocolVersion.V1_3, "iliad.VVM.11", StringConstants.ENCODED_VALUE_A, (short)5500, "dd/MM/yyyy HH:mm zz"));
    }

    public static ServerConfig getConfig(final String name) {
        return ServerConfigs.configs.get(name);
    }
}
