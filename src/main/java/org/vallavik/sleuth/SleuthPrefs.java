package org.vallavik.sleuth;

import java.util.prefs.Preferences;

/** the user's settings, kept for the next start */
public class SleuthPrefs
{
  private Preferences prefs = Preferences.userNodeForPackage(SleuthPrefs.class);

  public boolean getSaveLogin() { return prefs.getBoolean("saveLogin",false); }
  /** not saving the login forgets the name saved, so that no later login is read under it */
  public void setSaveLogin(boolean b)
  {
    prefs.putBoolean("saveLogin",b);
    if(!b)
      prefs.remove("loginName");
  }

  public boolean getSavePassword() { return prefs.getBoolean("savePassword",false); }
  /** not saving the password forgets the one saved */
  public void setSavePassword(boolean b)
  {
    prefs.putBoolean("savePassword",b);
    if(!b)
      clearPassword();
  }

  public String getLoginName() { return prefs.get("loginName",null); }
  public void setLoginName(String name) { prefs.put("loginName",name); }

  public void setLoginDate(long time) { prefs.putLong("loginDate",time); }

  public String getLoginKey() { return prefs.get("loginKey",null); }
  public void setLoginKey(String key) { prefs.put("loginKey",key); }

  public byte[] getLoginData() { return prefs.getByteArray("loginData",null); }
  public void setLoginData(byte[] data) { prefs.putByteArray("loginData",data); }

  /** forgets the login key and data */
  public void clearPassword()
  {
    prefs.remove("loginKey");
    prefs.remove("loginData");
  }
}
