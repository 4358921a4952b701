package com.pririvo.flowix.server.stats;

/**
 * Describes the client workspace; StatisticService sends every component except java.
 */
public record WorkspaceInfo(Integer id, String ide, String ideVer, String os, String osVer, String java, String javaRuntime, String locale, String zoneId, String pluginVer) {

}
