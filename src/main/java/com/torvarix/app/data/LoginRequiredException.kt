/*
 * An ApiException fixed to code login_required and status 401 for expired sessions.
 */
package com.torvarix.app.data

class LoginRequiredException : ApiException(
    message = "Your session expired — sign in again to continue",
    code = "login_required",
    status = 401,
)
