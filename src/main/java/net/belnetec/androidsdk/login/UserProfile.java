package net.belnetec.androidsdk.login;

/** Represents user profile */
public interface UserProfile
{
    /** User's id */
    public String getUserId();

    /** User's e-mail */
    public String getEmail();

    /** User's first name */
    public String getFirstName();

    /** User's last name */
    public String getLastName();

    /** User's nick */
    public String getNick();
}
