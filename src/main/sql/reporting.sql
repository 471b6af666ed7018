-- the reporting schema of the webis2 database
create schema if not exists reporting;

-- named data sources that ConnectionManager hands out (columns left null take its defaults)
create table if not exists reporting.datasources (
    ds_name     text primary key,
    host        text,
    port        integer,
    dbname      text,
    username    text,
    password    text,
    modify_time timestamp not null default now(),
    used_time   timestamp
);

-- a property granted to a user, to a group or to everyone ('*')
create table if not exists reporting.properties (
    property_type        text not null,
    property_name        text not null,
    property_description text,
    grantee              text not null default '*'
);

-- the properties of a user in groups given as "*,g1,g2" (UserAndGroups.getGroupsString)
create or replace function reporting.get_properties_list(p_user text, p_groups text)
returns table (property_type text, property_name text, property_description text)
language sql stable as $$
    select p.property_type, p.property_name, p.property_description
      from reporting.properties p
     where p.grantee = p_user or p.grantee = any (string_to_array(p_groups, ','))
$$;
