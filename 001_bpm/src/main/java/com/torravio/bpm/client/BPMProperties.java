/*
 * Reads the "fitbpm" properties through PropertiesHandler, either statically via getConfig or
 * through a lazily created singleton.
 */
package com.torravio.bpm.client;

import com.torravio.common.logger.TorravioLogger;
import com.torravio.common.properties.PropertiesHandler;

import org.apache.commons.configuration.Configuration;

public final class BPMProperties extends PropertiesHandler{
	public static Configuration getConfig(){
		return getConfig("fitbpm");
	}
	private static BPMProperties instance = null;
    private BPMProperties(){
        super("fitbpm");
    }
    @Deprecated
    public static synchronized BPMProperties getInstance(){
        if (instance == null)
        {
            instance = new BPMProperties();
        }
        return instance;
    }
    @Deprecated
    public boolean getBooleanValue(String key)
    {
        try
        {
            return super.getBooleanValue(key);
        }
        catch (Exception ex)
        {
            TorravioLogger.getLogger().debug("Error al cargar propiedad " + key, ex);
            return false;
        }
    } 
}
