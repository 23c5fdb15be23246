/*
 * Each constant pairs a Kotlin name with a dotted "group.operation" string, and that string is
 * what the action property returns; the constants fall into a pin group and a partner_net group.
 */
package com.velnelio.shelly.models

/**
 * API actions.
 *
 * @property action action string
 */
enum class Action(val action: String) {
    PIN_READ("pin.read"),
    PIN_DELETE("pin.delete"),
    PIN_CREATE("pin.create"),
    PIN_UPDATE("pin.update"),

    /**
     * The partner_net constants cover listing, moving a record through pending states, closing it
     * from either side, and listing other agents' prices.
     */
    PARTNER_NET_LIST_ALL("partner_net.list_all"),
    PARTNER_NET_LIST_NEARBY("partner_net.list_nearby"),
    PARTNER_NET_SET_PENDING("partner_net.set_pending"),
    PARTNER_NET_SET_PRE_PENDING("partner_net.set_pre_pending"),
    PARTNER_NET_APPROVE_PENDING("partner_net.approve_pending"),
    PARTNER_NET_REJECT_IN_PENDING("partner_net.reject_in_pending"),
    PARTNER_NET_SET_CLOSED_BY_SHELLY("partner_net.set_closed_by_shelly"),
    PARTNER_NET_SET_CLOSED_BY_PARTNER("partner_net.set_closed_by_partner"),
    PARTNER_NET_LIST_OTHER_AGENTS_PRICES("partner_net.list_other_agents_prices"),
}
