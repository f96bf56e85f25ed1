package com.galvitec.followers.Classes.api;

/**
 * The profile part of a LoginResponse; nothing reads any of it yet.
 */
public class LoginUser {
}
