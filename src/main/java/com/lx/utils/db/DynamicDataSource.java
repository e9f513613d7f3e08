/*
 * A Spring routing DataSource that resolves its target on every lookup through getDataSource
 * instead of through a lookup key. It takes the database info from OS for the current context, or
 * builds it from the db.customUrl, db.name.<application>, db.user and db.pass properties. It turns
 * a bare host URL into a MySQL JDBC URL. It then returns a pool cached under a hash of url, user
 * and password. The bean is registered only when dynamic.db.enable is "true" or absent.
 */
package com.lx.utils.db;

import com.lx.entity.CustomDbInfo;
import com.lx.util.LX;
import com.lx.utils.OS;

import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.jdbc.DataSourceBuilder;
import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;
import org.springframework.stereotype.Component;

/**
 * 按当前连接参数动态切换数据源, 已创建的数据源会被缓存
 *
 */
@Component
@ConditionalOnProperty(name = "dynamic.db.enable", havingValue = "true", matchIfMissing = true)
public class DynamicDataSource extends AbstractRoutingDataSource implements BeanPostProcessor {


    private static final Logger log = LoggerFactory.getLogger(DynamicDataSource.class);

    /**
     * The map stays empty, because determineTargetDataSource is overridden and never consults it.
     */
    public DynamicDataSource() {
        // new一个Map给父类初始化，父类要求targetDataSources不为空
        super.setTargetDataSources(new HashMap<>());
    }

    /**
     * AbstractRoutingDataSource calls this for each getConnection. Overriding it bypasses the
     * lookup key and the resolved targets, so the info and the hash are recomputed on every
     * connection.
     */
    @Override
    protected DataSource determineTargetDataSource() {
        return getDataSource();
    }

    /**
     * Static and shared by all threads, keyed by the hash of url, user and password, so one pool
     * exists per distinct credential set and is never evicted. Read and filled only while holding
     * its own lock.
     */
    private static final Map<String, DataSource> dataSourceMap = new HashMap<>();

    public DataSource getDataSource() {
        //1. 获取连接参数
        CustomDbInfo customDbInfo = OS.getCustomDbInfo();
        //2. 数据库连接初始化
        if (LX.isEmpty(customDbInfo)) {
            //根据应用自动配置数据库连接信息
            String url = OS.getProperty("db.customUrl");
            LX.exObj(url, "[ " + OS.getFirmId() + ".db.customUrl]下的数据源URL没有配置!");
            // The database name is appended directly to the URL. For example, db.customUrl
            // "host:3306/" plus db.name.<app> "orders" gives "host:3306/orders", so the configured
            // URL has to end with its own separator.
            String dbName = OS.getProperty("db.name." + OS.getApplicationName());
            if (LX.isNotEmpty(dbName)) {
                url += dbName;
            }
            String username = OS.getProperty("db.user");
            String password = OS.getProperty("db.pass");
            customDbInfo = new CustomDbInfo(url, username, password);
        }

        String url = customDbInfo.getUrl();
        // Any URL without "jdbc:" is taken as host:port/db and wrapped as MySQL with fixed
        // parameters. The result is written back into customDbInfo, so both the hash and the
        // builder use the full URL.
        if (!url.contains("jdbc:")) {
            url = "jdbc:mysql://" + url + "?serverTimezone=Asia/Shanghai&useUnicode=true&characterEncoding=utf8&useSSL=false&allowPublicKeyRetrieval=true&allowMultiQueries=true";
            customDbInfo.setUrl(url);
        }
        log.info("切换到数据源:" + url);
        // The key covers the final URL plus user plus password, so the same URL with different
        // credentials gets a pool of its own.
        String md5 = LX.md5(customDbInfo.getUrl() + customDbInfo.getUsername() + customDbInfo.getPassword());
        // Checking and filling under one lock means two threads with the same credentials cannot
        // both build a pool for the same key.
        synchronized (dataSourceMap) {
            if (dataSourceMap.containsKey(md5)) {
                return dataSourceMap.get(md5);
            }

            // DataSourceBuilder picks the pool type from the classpath and infers the driver from
            // the URL.
            DataSourceBuilder<?> builder = DataSourceBuilder.create();
            builder.url(customDbInfo.getUrl());
            builder.username(customDbInfo.getUsername());
            builder.password(customDbInfo.getPassword());

            DataSource dataSource = builder.build();
            dataSourceMap.put(md5, dataSource);
            return dataSource;
        }
    }

    @Override
    protected Object determineCurrentLookupKey() {
        // Never used for routing, because determineTargetDataSource is overridden.
        return null;
    }

}
