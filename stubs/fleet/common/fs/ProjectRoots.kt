// Host stand-in: the project roots open in the workspace.
package fleet.common.fs

import fleet.api.FileAddress

data class SharedProjectRootEntity(val id: String, val fileAddress: FileAddress)

/** The open project roots; the host sets them. */
@Volatile
var openProjectRoots: Set<SharedProjectRootEntity> = emptySet()
