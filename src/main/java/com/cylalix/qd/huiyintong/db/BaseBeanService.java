/*
 * A generic create, update, delete, read-one and read-all contract keyed by a mid string, with a
 * flag passed to every method except delete.
 */
package com.cylalix.qd.huiyintong.db;

import java.util.List;

public interface BaseBeanService<T> {
    // 增
    long create(T bean, boolean selfchange);

    // 改
    int update(T bean, boolean selfchange);

    // 删
    int delete(String mid, Class<T> clz);

    // 查一个
    T read(String mid, Class<T> clz, boolean isselfchange);

    // 查所有
    List<? extends T> readAll(Class<T> clazz, boolean selfchange);
}
