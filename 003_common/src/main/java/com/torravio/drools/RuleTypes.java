/*
 * Constant names must match Kie ResourceType names, because RuleManager looks them up by name().
 */
package com.torravio.drools;

public enum RuleTypes {
	DRL
}
