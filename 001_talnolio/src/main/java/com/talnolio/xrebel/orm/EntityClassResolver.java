package com.talnolio.xrebel.orm;

/**
 * Finds the entity class behind an ORM proxy: Hibernate proxies are generated subclasses
 * (javassist "_$$_jvst", CGLIB "$$EnhancerByCGLIB$$", ByteBuddy "$HibernateProxy$") of the entity.
 */
public class EntityClassResolver {

  /**
   * Returns null for null, and the class itself when it is not a proxy.
   */
  public static Class<?> resolve(Class<?> clazz) {
    while (clazz != null && isProxyClass(clazz.getName()) && clazz.getSuperclass() != null && clazz.getSuperclass() != Object.class) {
      clazz = clazz.getSuperclass();
    }
    return clazz;
  }

  private static boolean isProxyClass(String name) {
    return name.contains("$$") || name.contains("$HibernateProxy$");
  }
}
