/*
 * Organisation category constants, each holding a lowercase snake_case string in category, such as
 * city_hall for CITY_HALL.
 */
package com.velnelio.shelly.models

enum class OrgCategory(val category: String) {
    ONLUS("onlus"),
    POLICE("police"),
    BUSINESS("business"),
    CITY_HALL("city_hall"),
    SHELLY_AGENTS("shelly_agents"),
    FIRE_FIGHTERS("fire_fighters"),
    ADMINISTRATORS("administrators"),
    CIVIL_PROTECTION("civil_protection")
}
