/*
 * Checks that the Joda datatype module of Jackson reports its Maven coordinates and its version
 * through PackageVersion.
 */
package com.fasterxml.jackson.datatype.joda

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class PackageVersionTest {
    @Test
    fun `reports the joda module version`() {
        // Reads the version object the module reports about itself.
        val version = PackageVersion().version()
        assertEquals("com.fasterxml.jackson.datatype:jackson-datatype-joda", "${version.groupId}:${version.artifactId}")
        // The expected version is pinned, so this test fails whenever the module's version
        // changes.
        assertEquals(listOf(2, 22, 2), listOf(version.majorVersion, version.minorVersion, version.patchLevel))
    }
}
