/*
 * A contract for types that are serializable and can render themselves as a JSON string.
 */
package com.torravio.bpm.client;

import java.io.Serializable;

public interface JSONSerializable extends Serializable
{
    public String toJSON();
}
