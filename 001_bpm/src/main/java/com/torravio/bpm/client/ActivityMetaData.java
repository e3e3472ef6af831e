/*
 * Holds one activity's name, position (x, y), size (h, w) and an optional subprocess definition
 * id. When the id is set, toJSON and toString look the subprocess up through BPMProcessor and
 * recurse into the metadata of its activities. Lookup failures are logged at debug level and
 * skipped, so the outer activity is still rendered.
 */
package com.torravio.bpm.client;

import com.torravio.common.logger.TorravioLogger;

import java.util.ArrayList;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.log4j.Logger;

public class ActivityMetaData
    implements JSONSerializable
{

    private static final Logger LOGGER = TorravioLogger.getLogger();
    private final String name;
    private final String subProcessDefinitionId;
    private final int x;
    private final int y;
    private final int h;
    private final int w;

    public ActivityMetaData(String name, int x, int y, int h, int w)
    {
        // Passes a null subprocess id, so toJSON and toString never try a subprocess lookup for
        // this activity.
        this(name, null, x, y, h, w);

    }

    public ActivityMetaData(String name, String subProcessDefinitionId, int x, int y, int h, int w)
    {
        this.name = name;
        this.subProcessDefinitionId = subProcessDefinitionId;
        this.x = x;
        this.y = y;
        this.h = h;
        this.w = w;
    }

    public String getName()
    {
        return name;
    }

    public String getSubProcessDefinitionId()
    {
        return subProcessDefinitionId;
    }

    public int getX()
    {
        return x;
    }

    public int getY()
    {
        return y;
    }

    public int getW()
    {
        return w;
    }

    public int getH()
    {
        return h;
    }

    public List<ActivityMetaData> getSubProcessMetadata()
    {
        // This method neither checks the id for null nor catches failures; toString calls it only
        // when the id is non-null, inside a try block.
        BPMProcessor client = BPMProcessor.findProcessInstanceById(this.subProcessDefinitionId);
        return client.getActualMetadata();
    }

    @Override
    public String toJSON()
    {
        JSONObject json = new JSONObject();
        // Starts empty so that the "activities" key is left out when there is no subprocess or its
        // lookup fails.
        List<ActivityMetaData> activityMetadatas = new ArrayList<ActivityMetaData>();
        if (this.subProcessDefinitionId != null)
        {
            // A failure part way through leaves earlier keys in place: if createImageBase64
            // throws, "processId" is already set and the activity list is already loaded, so the
            // output has "processId" and "activities" but no "image".
            try
            {
                BPMProcessor client = BPMProcessor.findProcessInstanceById(this.subProcessDefinitionId);
                activityMetadatas = client.getActualMetadata();

                json.element("processId", client.getProcessInstance().getProcessDefinitionId());
                json.element("image", client.createImageBase64());
            }
            catch (Exception ex)
            {
            	LOGGER.debug("Excepción desconocida!",ex );
            }
        }

        json.element("x", this.x);
        json.element("y", this.y);
        json.element("h", this.h);
        json.element("w", this.w);

        if (!activityMetadatas.isEmpty())
        {
            JSONArray array = new JSONArray();
            for (ActivityMetaData activityMetaData : activityMetadatas)
            {
                // Each child serializes itself the same way, so subprocesses nested at any depth
                // are expanded recursively.
                array.add(activityMetaData.toJSON());
            }
            json.element("activities", array);
        }

        // The name is not written to the JSON; only the coordinates, size and subprocess data are.
        return json.toString();
    }

    @Override
    public String toString()
    {
        String sub = "";
        if (this.subProcessDefinitionId != null)
        {
            sub = "\n(" + this.subProcessDefinitionId + ")";
            try
            {
                for (ActivityMetaData meta : getSubProcessMetadata())
                {
                    sub += "\n\t" + meta;
                }
            }
            catch (Exception ex)
            {
            	LOGGER.debug("Excepción desconocida!",ex);
            }
        }
        // Adds a tab after every newline in the subprocess block, so each nesting level is
        // indented one tab further: a child line "\n\tA" becomes "\n\t\tA".
        sub = sub.replaceAll("\n", "\n\t");

        return this.name + "  [h=" + this.h + ", w=" + this.w + ", x=" + this.x + ", y=" + this.y + "]" + sub;
    }
}
