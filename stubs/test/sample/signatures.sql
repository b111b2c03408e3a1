-- Sample signature database of the update-server stand-in (stubs/), in SQLiteContainer's schema.
-- UpdateServer.writeSampleFolder turns this text into a SQLite file at start; :sample_crc64 is bound to the
-- CRC64 (av/engine/CRC64, as Long.toString) of sample-threat.txt beside this file.
-- meta = (categoryId << 26) | nameId, the way SQLiteContainer.find reads it.
PRAGMA user_version = 1;

CREATE TABLE malware_categories (id INTEGER, name TEXT);
INSERT INTO malware_categories VALUES (1, 'Trojan'), (2, 'Adware'), (3, 'Spyware');

CREATE TABLE malware_names (id INTEGER, name TEXT);
INSERT INTO malware_names VALUES (1, 'SmsSend'), (2, 'FakeInst'), (3, 'AdLoad'), (4, 'Sample');

CREATE TABLE malware_signatures (signature TEXT, meta INTEGER);
INSERT INTO malware_signatures VALUES
    ('-4822575324781154211', 67108865),  -- (1 << 26) | 1: Trojan.SmsSend
    ('7345124569870012345', 67108866),   -- (1 << 26) | 2: Trojan.FakeInst
    ('1234987650123498765', 134217731),  -- (2 << 26) | 3: Adware.AdLoad
    (:sample_crc64, 201326596);          -- (3 << 26) | 4: Spyware.Sample, the sample file
