/*
 * Mutable holder for one integer type and two strings, number and region, with no behaviour of its
 * own.
 */
package com.ixvitec.game.core

class PlateSnapShot(
    var type: Int,
    var number: String,
    var region: String
)
