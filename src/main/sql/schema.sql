-- The tables and columns that fenlavio reads. doc_num runs 1..N with no gaps, since the
-- program keeps document doc_num at index doc_num - 1; pos counts from 1 in each document.
CREATE TABLE checked_queries (query_id INT NOT NULL PRIMARY KEY, year INT NOT NULL, KEY (year));
CREATE TABLE queries_morfo (query_id INT NOT NULL, lemm_id INT NOT NULL, pos INT NOT NULL, KEY (query_id, pos));
CREATE TABLE docs (doc_id INT NOT NULL PRIMARY KEY, doc_num INT NOT NULL UNIQUE, romip_url VARCHAR(255) NOT NULL,
    lem_length INT NOT NULL, distinct_lem_count INT NOT NULL);
CREATE TABLE doc_lemms (doc_num INT NOT NULL, lemm_id INT NOT NULL, pos INT NOT NULL, KEY (lemm_id, doc_num, pos));
