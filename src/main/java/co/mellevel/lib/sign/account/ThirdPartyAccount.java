/*
 * Plain mutable holder for one account. SignManager fills it field by field from preferences and
 * saves it back through the getters. No setter checks its input, so null strings and any int type
 * are kept as given, and type stays 0 until it is set.
 */
package co.mellevel.lib.sign.account;

public class ThirdPartyAccount {
    private String name;
    private String avatarUrl;
    private String id;
    private String token;
    private int type;

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getToken() {
        return token;
    }

    public int getType() {
        return type;
    }

    /**
     * Lists all five fields, printing a null field as null.
     */
    @Override
    public String toString() {
        return "ThirdAccount{" +
                "name='" + name + '\'' +
                ", avatarUrl='" + avatarUrl + '\'' +
                ", id='" + id + '\'' +
                ", token='" + token + '\'' +
                ", type=" + type +
                '}';
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setType(int type) {
        this.type = type;
    }
}
