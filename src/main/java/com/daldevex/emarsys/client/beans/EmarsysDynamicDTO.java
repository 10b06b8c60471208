package com.daldevex.emarsys.client.beans;

import java.util.LinkedHashMap;

/**
 * Emarsys dynamic field data transfer object.
 */
public class EmarsysDynamicDTO extends LinkedHashMap<String, String> {
}
