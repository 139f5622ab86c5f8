// Stands in for the platform that loads the caching plug-in, which can't be had here.
package com.ibm.maestro.model.transform.template;

/**
 * Base of the transformers whose methods the platform's template engine calls.
 */
public class TemplateTransformer {
}
