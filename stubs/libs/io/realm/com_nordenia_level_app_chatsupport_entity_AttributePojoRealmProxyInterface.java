/*
 * Stand-in: the accessor interface Realm's annotation processor generates for AttributePojo.
 */
package io.realm;

public interface com_nordenia_level_app_chatsupport_entity_AttributePojoRealmProxyInterface {
    String realmGet$sid();
    void realmSet$sid(String value);
    String realmGet$firstName();
    void realmSet$firstName(String value);
    String realmGet$lastName();
    void realmSet$lastName(String value);
    String realmGet$level();
    void realmSet$level(String value);
    String realmGet$identity();
    void realmSet$identity(String value);
}
