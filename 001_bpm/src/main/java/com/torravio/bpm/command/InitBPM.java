/*
 * Constructing InitBPM creates a BPMProcessor for "comInit" with an empty variables map and keeps
 * no reference to it.
 */
package com.torravio.bpm.command;

import com.torravio.bpm.client.BPMProcessor;

import java.util.HashMap;
import java.util.Map;

//Codigo inicio proceso
public class InitBPM {
    public InitBPM() throws Exception {
        Map<String, Object> variables = new HashMap<String, Object>();

        new BPMProcessor("comInit",variables);
    }
}
