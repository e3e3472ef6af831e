/*
 * Singleton helper that runs process flows and keeps their stored instance records current.
 * execute puts the detail into a new process instance under the variable "detail" and reads it
 * back before ending that instance. getPID resolves an instance name from the detail, and
 * updateStatus copies that instance's current states into its stored flow-instance row. Settings
 * come from the "fitbpm" properties.
 */
package com.torravio.bpm.command;

import com.torravio.bpm.client.BPMProcessor;
import com.torravio.common.Helper;
import com.torravio.common.exception.TorravioException;
import com.torravio.common.hb.UtilHB;
import com.torravio.common.logger.TorravioLogger;
import com.torravio.common.properties.PropertiesHandler;
import com.torravio.dto.management.Detail;
import com.torravio.hb.persistence.gene.Tflowinstance;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration.Configuration;
import org.apache.log4j.Logger;

public final class BPMHelper {
    private static BPMHelper instance = null;
    
    private static final Logger LOGGER = TorravioLogger.getLogger();
    
    @Deprecated
    private final PropertiesHandler properties = new PropertiesHandler("fitbpm"); //$NON-NLS-1$

    public static Configuration getConfig() {
        return PropertiesHandler.getConfig("fitbpm"); //$NON-NLS-1$
    }
    
    public Detail execute(Detail pDetail, String pFlow) {

    	Map<String, Object> variables = new HashMap<String, Object>();

        variables.put("detail", pDetail);
        // The command's parameter is the key that picks which process definition starts.
        BPMProcessor client = BPMProcessor.startProcessInstanceByKey(pFlow, variables);
        // The caller gets whatever object the flow left under "detail", which is not necessarily
        // the one passed in.
        Detail detail =(Detail) client.getVariable("detail");
        client.end();

        return detail;
    }

    public Tflowinstance findFlowInstanceById(String pId){
        // Matches on the instance name, so pId is a process instance name, not the row's key. The
        // result can be null, which updateStatus checks.
        String hql = "from Tflowinstance p where p.nombreinstancia=:name";
        UtilHB util = new UtilHB(hql);
        util.setString("name", pId);
        return (Tflowinstance) util.getObject();
    }

    public String getPID(Detail pDetail){
        // The BPMInstance field wins. Only when it is null is the flow instance loaded by
        // NUMEROMENSAJE and its instance name used.
        String pid = pDetail.findFieldByNameCreate("BPMInstance").getStringValue();

        if (pid == null) {
            String msg = pDetail.findFieldByNameCreate("NUMEROMENSAJE").getStringValue();
            if (msg != null) {
                try {
                    Tflowinstance fi = (Tflowinstance) Helper.getBean(Tflowinstance.class, msg);
                    if (fi != null)
                        pid = fi.getNombreinstancia();
                } catch (Exception e) {
                	// A failed lookup is only logged and leaves pid null, so it ends in the
                	// BPM0004 error below.
                	LOGGER.debug( "Excepción desconocida!",e);
                    pid = null;
                }
            }
        }
        if (pid == null) {
            throw new TorravioException("BPM0004", "FLUJO NO ENCONTRADO", new Object[] {});
        }

        return pid;
    }

    public void updateStatus(String pid) throws Exception{
        BPMProcessor client = BPMProcessor.findProcessInstanceById(pid);
        Tflowinstance fi = findFlowInstanceById(pid);
        String actual = "";
        if (fi != null) {

            if (client != null) {

                // States are joined with "|". For example, states A and B give "A|B", and an empty
                // list leaves an empty string.
                List<String> states = client.findActualStates();
                boolean first = true;
                for (String state : states) {
                    actual += (first ? "" : "|") + state;
                    first = false;
                }
            } else {
                // No live process instance means the flow is marked finished, and its current
                // activity is stored as empty.
                fi.setFinalizado("1");
            }
            fi.setActividadactual(actual);
            Helper.saveOrUpdate(fi);
       }
    }

    @Deprecated
    public synchronized static BPMHelper getInstance() {
        if (instance == null)
            instance = new BPMHelper();
        return instance;
    }

    @Deprecated
    private BPMHelper() {
    }

    @Deprecated
    public PropertiesHandler getProperties() {
        return this.properties;
    }
}
