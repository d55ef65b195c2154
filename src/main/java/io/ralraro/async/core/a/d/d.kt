/*
 * A Message built from a name and a g, adding nothing else.
 */
package io.ralraro.async.core.a.d

import io.ralraro.async.core.internal.message.Message

class d(name: String, content: g) : Message(name, content)
