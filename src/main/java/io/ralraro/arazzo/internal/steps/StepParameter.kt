/*
 * One action of a step with the steps that may run before it: name is the step id, prefix the
 * action name, keys the predecessor step ids whose inputs the action can use.
 */
package io.ralraro.arazzo.internal.steps

data class StepParameter(val name: String, val prefix: String?, val keys: Set<String>)
