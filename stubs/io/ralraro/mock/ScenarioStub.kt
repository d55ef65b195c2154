// Stand-in for the maker's io.ralraro.mock library (example/stub documents); written from its callers here.
// An example is {"http-request": {method, path, query, headers, body}, "http-response": {status, headers, body}},
// optionally wrapped as {"partial": {...}}, with an optional "data" object.
package io.ralraro.mock

import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.NoBodyValue
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.parsedValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NumberValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value

data class ScenarioStub(
    val request: HttpRequest = HttpRequest(),
    val response: HttpResponse = HttpResponse(),
    val data: JSONObjectValue = JSONObjectValue(emptyMap()),
    val partial: ScenarioStub? = null,
) {
    /** The stub whose request and response are served: the partial one when present. */
    val effective: ScenarioStub get() = partial?.effective ?: this

    fun toJSON(): JSONObjectValue {
        partial?.let { return JSONObjectValue(mapOf("partial" to it.toJSON())) }
        val requestJson = buildMap<String, Value> {
            request.method?.let { put("method", StringValue(it)) }
            request.path?.let { put("path", StringValue(it)) }
            request.queryParams.asValueMap().takeIf { it.isNotEmpty() }?.let { q -> put("query", JSONObjectValue(q.mapValues { StringValue(it.value) })) }
            if (request.headers.isNotEmpty()) put("headers", JSONObjectValue(request.headers.mapValues { StringValue(it.value) }))
            if (request.body != NoBodyValue) put("body", request.body)
        }
        val responseJson = buildMap<String, Value> {
            put("status", NumberValue(response.status))
            if (response.headers.isNotEmpty()) put("headers", JSONObjectValue(response.headers.mapValues { StringValue(it.value) }))
            if (response.body != NoBodyValue) put("body", response.body)
        }
        return JSONObjectValue(buildMap {
            put("http-request", JSONObjectValue(requestJson))
            put("http-response", JSONObjectValue(responseJson))
            if (data.jsonObject.isNotEmpty()) put("data", data)
        })
    }

    companion object {
        fun parse(text: String): ScenarioStub {
            val json = parsedValue(text) as? JSONObjectValue ?: throw ContractException("An example must be a JSON object")
            return fromJSON(json)
        }

        private fun fromJSON(json: JSONObjectValue): ScenarioStub {
            val fields = json.jsonObject
            (fields["partial"] as? JSONObjectValue)?.let { return ScenarioStub(partial = fromJSON(it)) }
            val req = (fields["http-request"] as? JSONObjectValue)?.jsonObject
                ?: throw ContractException("The example has no \"http-request\" object")
            val res = (fields["http-response"] as? JSONObjectValue)?.jsonObject
                ?: throw ContractException("The example has no \"http-response\" object")
            var request = HttpRequest(
                method = req["method"]?.toStringLiteral(),
                path = req["path"]?.toStringLiteral(),
                headers = stringMap(req["headers"]),
                body = req["body"] ?: NoBodyValue,
            )
            stringMap(req["query"]).forEach { (name, value) -> request = request.updateQueryParam(name, value) }
            val response = HttpResponse(
                status = res["status"]?.toStringLiteral()?.toIntOrNull() ?: throw ContractException("The example's response has no valid \"status\""),
                headers = stringMap(res["headers"]),
                body = res["body"] ?: NoBodyValue,
            )
            return ScenarioStub(request, response, fields["data"] as? JSONObjectValue ?: JSONObjectValue(emptyMap()))
        }

        private fun stringMap(value: Value?): Map<String, String> =
            (value as? JSONObjectValue)?.jsonObject?.mapValues { it.value.toStringLiteral() } ?: emptyMap()
    }
}
