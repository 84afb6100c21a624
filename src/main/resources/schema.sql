CREATE TABLE IF NOT EXISTS organization (
    id VARCHAR(255) NOT NULL PRIMARY KEY,
    name VARCHAR(255) NOT NULL,
    scim_enabled BOOLEAN NOT NULL DEFAULT FALSE
) DEFAULT CHARSET = latin1;

CREATE TABLE IF NOT EXISTS app_user (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    email VARCHAR(255) NOT NULL UNIQUE
);

CREATE TABLE IF NOT EXISTS organization_member (
    organization_id VARCHAR(255) NOT NULL,
    user_id BIGINT NOT NULL,
    removed_at DATETIME(6) NULL,
    PRIMARY KEY (organization_id, user_id)
) DEFAULT CHARSET = latin1;

CREATE TABLE IF NOT EXISTS license (
    id CHAR(36) NOT NULL PRIMARY KEY,
    org_id VARCHAR(255) NOT NULL,
    licensee VARCHAR(255) NULL,
    user_id BIGINT NULL,
    revoked_at DATETIME(6) NULL,
    revoked_by BIGINT NULL
) DEFAULT CHARSET = latin1;

CREATE TABLE IF NOT EXISTS org_usage_dump (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    org_id VARCHAR(255) NOT NULL,
    product VARCHAR(255) NOT NULL,
    metric VARCHAR(255) NOT NULL,
    protocol VARCHAR(255) NOT NULL,
    context VARCHAR(255) NOT NULL DEFAULT '',
    ts DATETIME NOT NULL,
    count BIGINT NOT NULL,
    labels JSON NOT NULL,
    labels_hash BINARY(64) NOT NULL,
    enclosing_product_name VARCHAR(255) NULL,
    enclosing_product_version VARCHAR(255) NULL,
    source_ip VARCHAR(255) NULL,
    license_id CHAR(36) NULL,
    run_id VARCHAR(255) NULL,
    os_name VARCHAR(255) NULL,
    os_version VARCHAR(255) NULL,
    os_arch VARCHAR(255) NULL,
    java_version VARCHAR(255) NULL,
    java_vendor VARCHAR(255) NULL,
    executor VARCHAR(255) NULL
) DEFAULT CHARSET = latin1;

CREATE TABLE IF NOT EXISTS org_usage (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    org_id VARCHAR(255) NOT NULL,
    product VARCHAR(255) NOT NULL,
    metric VARCHAR(255) NOT NULL,
    protocol VARCHAR(255) NOT NULL,
    context VARCHAR(255) NOT NULL DEFAULT '',
    ts DATETIME NOT NULL,
    count BIGINT NOT NULL,
    labels JSON NOT NULL,
    labels_hash BINARY(64) NOT NULL,
    enclosing_product_name VARCHAR(255) NULL,
    enclosing_product_version VARCHAR(255) NULL,
    source_ip VARCHAR(255) NULL,
    license_id CHAR(36) NULL,
    run_id VARCHAR(255) NULL,
    os_name VARCHAR(255) NULL,
    os_version VARCHAR(255) NULL,
    os_arch VARCHAR(255) NULL,
    java_version VARCHAR(255) NULL,
    java_vendor VARCHAR(255) NULL,
    executor VARCHAR(255) NULL,
    UNIQUE KEY uk_org_usage_bucket (org_id, product, metric, protocol, context, ts, labels_hash)
) DEFAULT CHARSET = latin1;

CREATE TABLE IF NOT EXISTS org_usage_daily_stats (
    org_id VARCHAR(255) NOT NULL,
    usage_date DATE NOT NULL,
    metric VARCHAR(255) NOT NULL,
    count BIGINT NOT NULL,
    protocol VARCHAR(255) NOT NULL,
    labels JSON NOT NULL,
    labels_hash BINARY(64) NOT NULL,
    UNIQUE KEY uk_org_usage_daily_stats (org_id, usage_date, metric, protocol, labels_hash)
) DEFAULT CHARSET = latin1;

CREATE TABLE IF NOT EXISTS org_usage_daily_counts (
    org_id VARCHAR(255) NOT NULL,
    usage_date DATE NOT NULL,
    total_count BIGINT NOT NULL,
    PRIMARY KEY (org_id, usage_date)
) DEFAULT CHARSET = latin1;

CREATE TABLE IF NOT EXISTS org_usage_daily_cumulative_total (
    org_id VARCHAR(255) NOT NULL,
    usage_date DATE NOT NULL,
    metric VARCHAR(255) NOT NULL,
    cumulative_count BIGINT NOT NULL,
    labels JSON NOT NULL,
    labels_hash BINARY(64) NOT NULL,
    UNIQUE KEY uk_org_usage_daily_cumulative_total (org_id, usage_date, metric, labels_hash)
) DEFAULT CHARSET = latin1;

CREATE TABLE IF NOT EXISTS org_usage_sync (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    max_dump_id BIGINT NOT NULL,
    synced_at DATETIME(6) NOT NULL
);

CREATE TABLE IF NOT EXISTS service_build (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    org_id VARCHAR(255) NOT NULL,
    repo_id VARCHAR(255) NOT NULL,
    repo_url VARCHAR(1024) NULL,
    repo_name VARCHAR(255) NULL,
    branch_name VARCHAR(255) NULL,
    project_id VARCHAR(255) NOT NULL,
    build_id VARCHAR(255) NOT NULL,
    run_attempt VARCHAR(64) NOT NULL,
    key_org_id VARCHAR(255) NULL,
    key_repo_id VARCHAR(255) NULL,
    key_project_id VARCHAR(255) NULL,
    key_build_id VARCHAR(255) NULL,
    key_run_attempt VARCHAR(64) NULL,
    failed BOOLEAN NOT NULL,
    ralraro_config_path VARCHAR(1024) NULL,
    ralraro_config_json LONGTEXT NULL,
    metadata_json LONGTEXT NULL,
    license_id CHAR(36) NULL,
    source_ip VARCHAR(255) NULL,
    published_by VARCHAR(255) NULL,
    report_format VARCHAR(32) NOT NULL,
    processing_status VARCHAR(32) NOT NULL,
    build_ts DATETIME(6) NOT NULL,
    test_data_json LONGTEXT NULL,
    failure_message TEXT NULL
);

CREATE TABLE IF NOT EXISTS service_build_report (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    report_type VARCHAR(64) NOT NULL,
    org_id VARCHAR(255) NOT NULL,
    repo_id VARCHAR(255) NOT NULL,
    project_id VARCHAR(255) NOT NULL,
    build_id VARCHAR(255) NOT NULL,
    run_attempt VARCHAR(64) NOT NULL,
    repo_url VARCHAR(1024) NULL,
    repo_name VARCHAR(255) NULL,
    branch_name VARCHAR(255) NULL,
    failed BOOLEAN NOT NULL,
    ralraro_config_path VARCHAR(1024) NULL,
    ralraro_config_json LONGTEXT NULL,
    metadata_json LONGTEXT NULL,
    license_id CHAR(36) NULL,
    source_ip VARCHAR(255) NULL,
    published_by VARCHAR(255) NULL,
    received_ts DATETIME(6) NOT NULL,
    service_build_id BIGINT NULL,
    processing_status VARCHAR(32) NOT NULL,
    failure_message TEXT NULL
);

CREATE TABLE IF NOT EXISTS service (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    org_id VARCHAR(255) NOT NULL,
    repo_id VARCHAR(255) NOT NULL,
    project_id VARCHAR(255) NOT NULL,
    service_build_id BIGINT NOT NULL,
    failed BOOLEAN NOT NULL,
    created_ts DATETIME(6) NOT NULL
);

CREATE TABLE IF NOT EXISTS service_specification (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    service_id BIGINT NOT NULL,
    spec_id VARCHAR(255) NOT NULL,
    spec_source_type VARCHAR(64) NULL,
    spec_repo_url VARCHAR(1024) NULL,
    spec_branch VARCHAR(255) NULL,
    spec_path VARCHAR(1024) NULL,
    spec_type VARCHAR(64) NULL,
    protocol VARCHAR(64) NOT NULL,
    mode VARCHAR(16) NOT NULL
);

CREATE TABLE IF NOT EXISTS service_specification_operation (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    specification_id BIGINT NOT NULL,
    method VARCHAR(16) NOT NULL,
    path VARCHAR(1024) NOT NULL,
    response_code INT NOT NULL,
    count BIGINT NOT NULL
);

CREATE TABLE IF NOT EXISTS service_context (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    service_id BIGINT NOT NULL,
    service_build_report_id BIGINT NOT NULL,
    report_type VARCHAR(64) NOT NULL,
    metadata_json LONGTEXT NULL
);

CREATE TABLE IF NOT EXISTS service_test_data (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    service_id BIGINT NOT NULL,
    service_build_id BIGINT NOT NULL,
    test_data_json LONGTEXT NULL
);

CREATE TABLE IF NOT EXISTS org_spec_summary (
    org_id VARCHAR(255) NOT NULL,
    snapshot_date DATE NOT NULL,
    spec_id VARCHAR(255) NOT NULL,
    spec_path VARCHAR(1024) NULL,
    tested_operations_count INT NOT NULL,
    provider_only_operations_count INT NOT NULL,
    provider_consumer_operations_count INT NOT NULL,
    consumer_only_operations_count INT NOT NULL,
    mocked_operations_count INT NOT NULL,
    total_operations_count INT NOT NULL,
    computed_at DATETIME(6) NOT NULL,
    PRIMARY KEY (org_id, snapshot_date, spec_id)
);

CREATE TABLE IF NOT EXISTS org_operations_export (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    org_id VARCHAR(255) NOT NULL,
    snapshot_date DATE NOT NULL,
    spec_id VARCHAR(255) NOT NULL,
    method VARCHAR(16) NOT NULL,
    path VARCHAR(1024) NOT NULL,
    response_code INT NOT NULL,
    role VARCHAR(32) NOT NULL,
    test_count BIGINT NOT NULL,
    mock_count BIGINT NOT NULL,
    latest_build_ts DATETIME(6) NULL,
    computed_at DATETIME(6) NOT NULL,
    KEY idx_org_operations_export_day (org_id, snapshot_date)
);

CREATE TABLE IF NOT EXISTS org_daily_stats (
    org_id VARCHAR(255) NOT NULL,
    stats_date DATE NOT NULL,
    tested_operations_count INT NOT NULL,
    provider_only_operations_count INT NOT NULL,
    provider_consumer_operations_count INT NOT NULL,
    consumer_only_operations_count INT NOT NULL,
    mocked_operations_count INT NOT NULL,
    total_operations_count INT NOT NULL,
    snapshot_used_max_build_ts DATETIME(6) NULL,
    computed_at DATETIME(6) NOT NULL,
    PRIMARY KEY (org_id, stats_date)
);

CREATE TABLE IF NOT EXISTS org_contracts_overview (
    org_id VARCHAR(255) NOT NULL PRIMARY KEY,
    build_ts DATETIME(6) NOT NULL,
    services_count INT NOT NULL,
    specifications_count INT NOT NULL,
    operations_count INT NOT NULL,
    computed_at DATETIME(6) NOT NULL
);
