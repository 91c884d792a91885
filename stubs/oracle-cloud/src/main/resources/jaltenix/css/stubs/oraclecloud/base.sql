-- Stand-in for the Oracle Fusion Cloud tables that the plug-in's SQL reads through BI Publisher (H2, Oracle mode),
-- with a few seeded rows. Statements end with ';' at the end of a line.
CREATE TABLE fnd_languages (language_code VARCHAR2(4), nls_language VARCHAR2(30), installed_flag VARCHAR2(1));
INSERT INTO fnd_languages VALUES ('US', 'AMERICAN', 'B'), ('F', 'FRENCH', 'I'), ('D', 'GERMAN', 'D');
CREATE TABLE fnd_application (application_id NUMBER, application_short_name VARCHAR2(50));
INSERT INTO fnd_application VALUES (0, 'FND'), (800, 'PER'), (101, 'GL');
CREATE TABLE fnd_sessions (session_id NUMBER);
CREATE TABLE per_users (user_id NUMBER, user_guid VARCHAR2(64), username VARCHAR2(100));
CREATE TABLE fnd_profile_options (profile_option_id NUMBER, profile_option_name VARCHAR2(80));
INSERT INTO fnd_profile_options VALUES (1, 'FND_DATE_FORMAT');
CREATE TABLE fnd_profile_option_values (profile_option_id NUMBER, level_name VARCHAR2(30), level_value VARCHAR2(64), profile_option_value VARCHAR2(240), last_updated_by VARCHAR2(64));
INSERT INTO fnd_profile_option_values VALUES (1, 'SITE', '0', 'MM/dd/yyyy', 'SEED_DATA_FROM_APPLICATION');

CREATE TABLE fnd_df_flexfields_b (application_id NUMBER, descriptive_flexfield_code VARCHAR2(40), deployment_status VARCHAR2(30), delimiter VARCHAR2(1));
CREATE TABLE fnd_df_contexts_b (application_id NUMBER, descriptive_flexfield_code VARCHAR2(40), context_code VARCHAR2(80), enabled_flag VARCHAR2(1), translatable_flag VARCHAR2(1));
CREATE TABLE fnd_df_contexts_tl (application_id NUMBER, descriptive_flexfield_code VARCHAR2(40), context_code VARCHAR2(80), language VARCHAR2(4), name VARCHAR2(80), description VARCHAR2(240));
CREATE VIEW fnd_df_contexts_vl AS SELECT b.*, t.name, t.description FROM fnd_df_contexts_b b JOIN fnd_df_contexts_tl t ON t.application_id = b.application_id AND t.descriptive_flexfield_code = b.descriptive_flexfield_code AND t.context_code = b.context_code AND t.language = 'US';
CREATE TABLE fnd_df_segments_b (application_id NUMBER, descriptive_flexfield_code VARCHAR2(40), context_code VARCHAR2(80), segment_code VARCHAR2(60), segment_identifier VARCHAR2(60), column_name VARCHAR2(30), sequence_number NUMBER, enabled_flag VARCHAR2(1), display_type VARCHAR2(30), value_set_id NUMBER, uom_class VARCHAR2(30));
CREATE TABLE fnd_df_segments_tl (application_id NUMBER, descriptive_flexfield_code VARCHAR2(40), context_code VARCHAR2(80), segment_code VARCHAR2(60), language VARCHAR2(4), prompt VARCHAR2(80));
CREATE VIEW fnd_df_segments_vl AS SELECT b.*, t.prompt FROM fnd_df_segments_b b JOIN fnd_df_segments_tl t ON t.application_id = b.application_id AND t.descriptive_flexfield_code = b.descriptive_flexfield_code AND t.context_code = b.context_code AND t.segment_code = b.segment_code AND t.language = 'US';
CREATE TABLE fnd_vs_value_sets (value_set_id NUMBER, value_set_code VARCHAR2(60), validation_type VARCHAR2(30), value_data_type VARCHAR2(30), maximum_length NUMBER, zero_fill_flag VARCHAR2(1));
CREATE TABLE fnd_vs_vt_table_ext (value_set_id NUMBER, from_clause VARCHAR2(2000), where_clause VARCHAR2(2000), value_column_name VARCHAR2(240), id_column_name VARCHAR2(240), description_column_name VARCHAR2(240));
CREATE TABLE fnd_vs_values_b (value_id NUMBER, value_set_id NUMBER, value VARCHAR2(150), enabled_flag VARCHAR2(1));
CREATE TABLE fnd_vs_values_tl (value_id NUMBER, language VARCHAR2(4), description VARCHAR2(240));
CREATE TABLE fnd_kf_structures_b (structure_id NUMBER, key_flexfield_code VARCHAR2(40), structure_code VARCHAR2(30));
CREATE TABLE fnd_kf_str_instances_b (structure_instance_id NUMBER, structure_id NUMBER, structure_instance_number NUMBER);
CREATE TABLE fnd_kf_segments_b (structure_id NUMBER, segment_code VARCHAR2(30), column_name VARCHAR2(30), sequence_number NUMBER, enabled_flag VARCHAR2(1));
CREATE TABLE fnd_kf_segments_tl (structure_id NUMBER, segment_code VARCHAR2(30), language VARCHAR2(4), prompt VARCHAR2(80));
CREATE TABLE fnd_kf_segment_instances (structure_instance_id NUMBER, segment_code VARCHAR2(30), value_set_id NUMBER);

-- A person DFF: a context segment, a global segment, and a US context whose segment is table-validated.
INSERT INTO fnd_df_flexfields_b VALUES (800, 'PER_PERSONS_DFF', 'DEPLOYED', '.');
INSERT INTO fnd_df_contexts_b VALUES (800, 'PER_PERSONS_DFF', 'Global Data Elements', 'Y', 'N'), (800, 'PER_PERSONS_DFF', 'Context Data Element', 'Y', 'N'), (800, 'PER_PERSONS_DFF', 'US', 'Y', 'Y');
INSERT INTO fnd_df_contexts_tl VALUES (800, 'PER_PERSONS_DFF', 'US', 'US', 'United States', 'US person data');
INSERT INTO fnd_df_segments_b VALUES
 (800, 'PER_PERSONS_DFF', 'Context Data Element', 'Context Segment', 'CONTEXT', 'ATTRIBUTE_CATEGORY', 0, 'Y', 'DISPLAYED', NULL, NULL),
 (800, 'PER_PERSONS_DFF', 'Global Data Elements', 'Hobby', 'HOBBY', 'ATTRIBUTE1', 1, 'Y', 'DISPLAYED', 2, NULL),
 (800, 'PER_PERSONS_DFF', 'US', 'Application', 'APPLICATION', 'ATTRIBUTE2', 2, 'Y', 'DISPLAYED', 1, NULL);
INSERT INTO fnd_df_segments_tl VALUES
 (800, 'PER_PERSONS_DFF', 'Context Data Element', 'Context Segment', 'US', 'Context Value'),
 (800, 'PER_PERSONS_DFF', 'Global Data Elements', 'Hobby', 'US', 'Hobby'),
 (800, 'PER_PERSONS_DFF', 'US', 'Application', 'US', 'Application');
INSERT INTO fnd_vs_value_sets VALUES (1, 'FND_APPLICATIONS', 'TABLE', 'CHAR', 50, 'N'), (2, 'HOBBIES', 'INDEPENDENT', 'CHAR', 30, 'N'), (3, 'COMPANY', 'INDEPENDENT', 'CHAR', 2, 'Y'), (4, 'ACCOUNT', 'INDEPENDENT', 'CHAR', 4, 'N');
INSERT INTO fnd_vs_vt_table_ext VALUES (1, 'fnd_application', 'WHERE application_id > 0 ORDER BY application_short_name', 'APPLICATION_SHORT_NAME', 'APPLICATION_ID', NULL);
INSERT INTO fnd_vs_values_b VALUES (1, 2, 'READING', 'Y'), (2, 2, 'CHESS', 'Y'), (3, 3, '01', 'Y'), (4, 4, '1000', 'Y');
INSERT INTO fnd_vs_values_tl VALUES (1, 'US', 'Reading'), (2, 'US', 'Chess'), (3, 'US', 'Operations'), (4, 'US', 'Cash');

-- The accounting KFF: one structure (101) with company and account segments.
INSERT INTO fnd_kf_structures_b VALUES (1, 'GL#', 'ACCOUNTING_FLEXFIELD');
INSERT INTO fnd_kf_str_instances_b VALUES (11, 1, 101);
INSERT INTO fnd_kf_segments_b VALUES (1, 'COMPANY', 'SEGMENT1', 1, 'Y'), (1, 'ACCOUNT', 'SEGMENT2', 2, 'Y');
INSERT INTO fnd_kf_segments_tl VALUES (1, 'COMPANY', 'US', 'Company'), (1, 'ACCOUNT', 'US', 'Account');
INSERT INTO fnd_kf_segment_instances VALUES (11, 'COMPANY', 3), (11, 'ACCOUNT', 4);

-- HCM data loader: data sets (one per request) and the lines, rows and messages of their .dat files.
CREATE TABLE hrc_dl_data_sets (request_id NUMBER, data_set_name VARCHAR2(240), data_set_status VARCHAR2(30), transfer_status VARCHAR2(30), imported_status VARCHAR2(30), loaded_status VARCHAR2(30), validated_status VARCHAR2(30), skipped_status VARCHAR2(30), import_lines_success_count NUMBER, import_lines_error_count NUMBER, import_error_count NUMBER, line_held_count NUMBER, line_loaded_count NUMBER, line_unprocessed_count NUMBER, error_count NUMBER);
CREATE TABLE hrc_dl_file_lines (line_id NUMBER, request_id NUMBER, seq_num NUMBER, text VARCHAR2(4000));
CREATE TABLE hrc_dl_file_rows (row_id NUMBER, line_id NUMBER, logical_line_id NUMBER, ui_user_key VARCHAR2(1000));
CREATE TABLE hrc_dl_logical_lines (logical_line_id NUMBER);
CREATE TABLE hrc_dl_physical_lines (physical_line_id NUMBER, logical_line_id NUMBER);
CREATE TABLE hrc_dl_message_lines (message_source_table_name VARCHAR2(30), message_source_line_id NUMBER, message_type VARCHAR2(30), msg_text VARCHAR2(4000), stack_trace VARCHAR2(4000));

-- report modules: the Fusion tables the Oracle Cloud plug-in's report module steps select (oracle-cloud-metadata.json).
CREATE TABLE fnd_lookup_values (lookup_type VARCHAR2(30), lookup_code VARCHAR2(30), language VARCHAR2(4), meaning VARCHAR2(80), enabled_flag VARCHAR2(1), start_date_active DATE, created_by VARCHAR2(64));
INSERT INTO fnd_lookup_values VALUES ('YES_NO', 'Y', 'US', 'Yes', 'Y', DATE '2000-01-01', 'SEED_DATA_FROM_APPLICATION'), ('YES_NO', 'N', 'US', 'No', 'Y', DATE '2000-01-01', 'SEED_DATA_FROM_APPLICATION'), ('YES_NO', 'Y', 'F', 'Oui', 'Y', DATE '2000-01-01', 'SEED_DATA_FROM_APPLICATION'), ('CSS_SHIFT', 'DAY', 'US', 'Day Shift', 'Y', DATE '2024-03-01', 'JSMITH'), ('CSS_SHIFT', 'NIGHT', 'US', 'Night Shift', 'N', DATE '2024-03-01', 'JSMITH'),
 ('CSS_SHIFT', 'SWING', 'US', 'Swing Shift', 'Y', DATE '2019-06-01', 'update_2019'), ('CSS_SHIFT', 'SPLIT', 'US', 'Split Shift', 'N', DATE '2019-06-01', 'BUG-31415'),
 ('CSS_SHIFT', 'ON_CALL', 'US', 'On Call', 'Y', DATE '2000-01-01', '-1'), ('CSS_SHIFT', 'ROTATING', 'US', 'Rotating', 'Y', DATE '2000-01-01', '0');
CREATE TABLE gl_code_combinations (code_combination_id NUMBER, chart_of_accounts_id VARCHAR2(30), segment1 VARCHAR2(25), segment2 VARCHAR2(25), enabled_flag VARCHAR2(1));
INSERT INTO gl_code_combinations VALUES (5001, '101', '01', '1000', 'Y');
CREATE TABLE per_persons (person_id NUMBER, person_number VARCHAR2(30), attribute_category VARCHAR2(30), attribute1 VARCHAR2(150), attribute2 VARCHAR2(150), created_by VARCHAR2(64), last_update_date DATE);
INSERT INTO per_persons VALUES (1, '100', NULL, 'READING', NULL, 'FUSION', DATE '2020-01-01'), (2, '200', 'US', 'CHESS', '800', 'JSMITH', DATE '2024-05-02');
CREATE TABLE per_all_assignments_m (assignment_id NUMBER, assignment_number VARCHAR2(30), person_id NUMBER, default_code_comb_id NUMBER, created_by VARCHAR2(64), last_update_date TIMESTAMP);
INSERT INTO per_all_assignments_m VALUES (11, 'E100', 1, NULL, 'FUSION', TIMESTAMP '2020-01-01 08:00:00'), (21, 'E200', 2, 5001, 'JSMITH', TIMESTAMP '2024-05-02 09:30:00');

-- browser pages: what the Manage Persons task page saves, with the saving user's date format at the time, and its DFF segment values.
CREATE TABLE css_saved_persons (save_id NUMBER, legal_employer VARCHAR2(240), saved_by VARCHAR2(100), date_format VARCHAR2(30), person_number VARCHAR2(30), last_name VARCHAR2(150), address_line_1 VARCHAR2(240), city VARCHAR2(60), postal_code VARCHAR2(30), country VARCHAR2(60));
CREATE TABLE css_saved_person_dff (save_id NUMBER, segment_code VARCHAR2(60), segment_value VARCHAR2(150));
