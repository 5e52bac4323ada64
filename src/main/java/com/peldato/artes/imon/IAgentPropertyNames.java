/*
 * Property key names for the agent's sample rate and drives settings.
 */
package com.peldato.artes.imon;

public interface IAgentPropertyNames {

    public static final String PROP_AGENT_SAMPLERATE = "itac.agent.samplerate";
    public static final String PROP_AGENT_DRIVES = "itac.agent.drives";

}
