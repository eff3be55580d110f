package com.zallavio.wordsinapic.friends.activities;

/**
 * Implemented by screens that invite a user given that user's list position.
 */
public interface IFacebookInviteActivity 
{
    public void InviteUser(int position);
}
