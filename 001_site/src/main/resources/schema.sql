-- 脚本编辑器用户（密码为 md5 十六进制）
create table if not exists api_user (
    id bigint auto_increment primary key,
    username varchar(64) not null unique,
    password varchar(64) not null,
    token varchar(64)
);

-- 后台用户（SSO 登录脚本 /system/security/login 校验，密码为 sha256 十六进制）
create table if not exists sys_user (
    id bigint auto_increment primary key,
    username varchar(64) not null unique,
    password varchar(64) not null
);

-- 脚本 /mq/onmessage 保存收到的 MQ 消息
create table if not exists mq_message (
    id bigint auto_increment primary key,
    msg_id varchar(64),
    topic varchar(128),
    tags varchar(128),
    content varchar(4000)
);
