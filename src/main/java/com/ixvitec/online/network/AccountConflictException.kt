/*
 * Defines a plain Exception subtype whose only data is the message handed to Exception's
 * constructor.
 */
package com.ixvitec.online.network

class AccountConflictException(message: String) : Exception(message)
