package com.peldato.util.management;

/**
 * Builds the object names of the project's MBeans, all in one JMX domain. The parts of
 * createObjectName fill the keys type, group and name in this order; with no part the name is that
 * of the process. createObjectName("Artes", "Services", "*") is a pattern matching every proxy bean
 * and nothing else, as a pattern value matches only names with exactly its keys.
 */
public final class ManagementTools {

	public static final String DOMAIN = "com.peldato.artes";

	private static final String[] KEYS = { "type", "group", "name" };

	private ManagementTools() {
	}

	/**
	 * @param parts up to three values for the keys type, group and name
	 * @return the object name, e.g. com.peldato.artes:type=Artes,group=Services,name=/artes/x
	 */
	public static String createObjectName(String... parts) {
		if (parts.length == 0) {
			return createTypeObjectName("Process");
		}
		StringBuilder sb = new StringBuilder(DOMAIN).append(':');
		for (int i = 0; i < parts.length; i++) {
			sb.append(i > 0 ? "," : "").append(KEYS[i]).append('=').append(parts[i]);
		}
		return sb.toString();
	}

	/**
	 * @return the object name com.peldato.artes:type=&lt;type&gt;
	 */
	public static String createTypeObjectName(String type) {
		return DOMAIN + ":type=" + type;
	}
}
