/*
 * Holds one camera's id, name, url, model, login and auth settings.
 */
package unnamed;

public final class Camera {
    public int id = -1;
    public String name;
    public String url;
    public String username;
    public String password;
    public String model;
    public String auth;
}
