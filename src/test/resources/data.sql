INSERT INTO DYNAMIC_API_INFO (id, path, type, name, action_name, action_label, data_type, data_schema) VALUES
('1', '/demo/user/list', 'http', '用户列表', 'List', '查询', 'table', '{"tableName":"DEMO_USER"}'),
('2', '/demo/user/page', 'http', '用户分页', 'Page', '分页查询', 'table', '{"tableName":"DEMO_USER"}'),
('3', '/demo/user/create', 'http', '新增用户', 'Create', '新增', 'table', '{"tableName":"DEMO_USER"}'),
('4', '/demo/user/update', 'http', '修改用户', 'Update', '修改', 'table', '{"tableName":"DEMO_USER"}'),
('5', '/demo/user/delete', 'http', '删除用户', 'Delete', '删除', 'table', '{"tableName":"DEMO_USER"}');
