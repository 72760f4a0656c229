/*
 * Wraps a package list, which defaults to empty when none is given.
 */
package com.example.a44sim.data.model

data class EsimPackagesResponse(
    val packages: List<EsimPackageDto> = emptyList()
)
