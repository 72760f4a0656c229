/*
 * Holds a list of services, which is empty when the constructor is given none.
 */
package com.example.a44sim.data.model

data class ServicesResponse(val services: List<ServiceDto> = emptyList())
