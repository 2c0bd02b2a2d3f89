create table t_wf_message (fid bigint primary key, fsender varchar(64), fbizdataid bigint);
create table t_wf_msgreceiver (fid bigint primary key, fsender varchar(64), fbizdataid bigint, fcreatedate timestamp);
create table t_wf_participant (fid bigint primary key, ftaskid bigint, ftype varchar(32), fuserid bigint, fownerid bigint);
create table t_wf_task (fid bigint primary key, fbusinesskey varchar(64));
