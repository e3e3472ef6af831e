/*
 * Caches one commons-configuration PropertiesConfiguration per name in a static map, loading
 * <name>.properties on the first synchronized request and reusing it afterwards. A load failure
 * becomes a TorravioException with code GEN001 and nothing is cached, so a later call tries again.
 * Instances keep only a name and read from the shared configuration.
 */
package com.torravio.common.properties;

import com.torravio.common.exception.TorravioException;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;

/**
 * Lee los archivos nombre.properties del classpath, una instancia por nombre.
 */
public class PropertiesHandler {

	private static final Map<String, Configuration> CONFIGS = new HashMap<String, Configuration>();

	private final String name;

	public PropertiesHandler(String pName) {
		this.name = pName;
	}

	public static synchronized Configuration getConfig(String pName) {
		Configuration config = CONFIGS.get(pName);
		if (config == null) {
			try {
				config = new PropertiesConfiguration(pName + ".properties");
			} catch (ConfigurationException e) {
				throw new TorravioException("GEN001", "NO SE PUDO LEER LA CONFIGURACION {0}", e, new Object[] { pName });
			}
			CONFIGS.put(pName, config);
		}
		return config;
	}

	public boolean getBooleanValue(String pKey) throws Exception {
		// A missing key makes commons-configuration throw NoSuchElementException.
		return getConfig(name).getBoolean(pKey);
	}
}
