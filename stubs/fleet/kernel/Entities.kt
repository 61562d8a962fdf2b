// Host stand-in: entities are never retracted here, so the body just runs.
package fleet.kernel

suspend fun <T> withEntities(vararg entities: Any, body: suspend () -> T): T = body()
