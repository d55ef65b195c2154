/*
 * Breadcrumb labels shared by the workflow and step validators.
 */
package io.ralraro.arazzo.internal.workflow

const val WORKFLOW_LABEL = "WORKFLOW"
const val STEP_LABEL = "STEP"
