/*
 * Carries a person's id, name and known-for text, with a profile that defaults to empty.
 */
package com.sysalin.tv.aura

data class DiscoveryPerson(val id: Int, val name: String, val knownFor: String, val profile: String = "")
