/*
 * Invitation and association states that a user account can be in.
 */
package com.rallatec.lnmanager.advancedPages

enum class UserType {
    ASSOOCIATED,
    NOT_ASSOCIATED,
    INVITED,
    INVITATION_EXPIRED,
    NOT_INVITED
}
