CREATE TABLE IF NOT EXISTS DYNAMIC_API_INFO (
    id VARCHAR(64) PRIMARY KEY,
    path VARCHAR(255) NOT NULL UNIQUE,
    type VARCHAR(64),
    name VARCHAR(255),
    action_name VARCHAR(64),
    action_label VARCHAR(255),
    data_type VARCHAR(64),
    data_schema CLOB
);
