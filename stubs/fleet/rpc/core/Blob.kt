// Host stand-in: bytes as the host passes them around.
package fleet.rpc.core

class Blob(val bytes: ByteArray)
