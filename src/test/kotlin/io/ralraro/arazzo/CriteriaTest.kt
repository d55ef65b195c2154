/*
 * Checks Criteria.evaluate for its three kinds of condition against one fixed state map that holds
 * a status code and a response body. Simple conditions compare runtime expressions, regex
 * conditions match the value the context expression selects, and JSONPath conditions filter inside
 * that context. A regex condition with no context must throw a ContractException.
 */
package io.ralraro.arazzo

import io.ralraro.arazzo.internal.action.Criteria
import io.ralraro.arazzo.internal.action.CriteriaType
import io.ralraro.core.pattern.ContractException
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class CriteriaTest {
    private val state = mapOf(
        "statusCode" to 200,
        "response" to mapOf("body" to mapOf("id" to 7, "name" to "Rex", "tags" to listOf(mapOf("name" to "dog")))),
    )

    /**
     * Criteria takes the context before the type. A null context means none is given.
     */
    private fun met(condition: String, type: CriteriaType, context: String? = null) = Criteria(condition, context, type).evaluate(state).isSuccess()

    @Test
    fun `simple, regex and JSONPath criteria pass and fail on the step's data`() {
        assertTrue(met("\$statusCode == 200", CriteriaType.SIMPLE))
        assertFalse(met("\$statusCode == 404", CriteriaType.SIMPLE))
        assertTrue(met("\$response.body.id == 7 && \$response.body.name == 'Rex'", CriteriaType.SIMPLE))
        // A missing field does not throw; the condition simply fails.
        assertFalse(met("\$response.body.missing == 7", CriteriaType.SIMPLE))
        assertTrue(met("^R.x$", CriteriaType.REGEX, "\$response.body.name"))
        assertFalse(met("^Max$", CriteriaType.REGEX, "\$response.body.name"))
        assertTrue(met("^R\\w+$", CriteriaType.REGEX, "\$response.body.name"))
        assertTrue(met("^[^']+$", CriteriaType.REGEX, "\$response.body.name"))
        assertTrue(met("$.tags[?(@.name == 'dog')]", CriteriaType.JSON_PATH, "\$response.body"))
        assertFalse(met("$.tags[?(@.name == 'cat')]", CriteriaType.JSON_PATH, "\$response.body"))
        assertThrows<ContractException> { met("^R", CriteriaType.REGEX) }
    }
}
