-- Extended-data conversion (helper extconvert).

-- Locks on converted extended data: while a row is here, conversion writes nothing for the extension model, org,
-- scenario, year, period and target currency.
CREATE TABLE t_bcm_extdatalock (
    fid BIGINT PRIMARY KEY,
    fmodelid BIGINT DEFAULT 0 COMMENT 'bcm_model',
    fextmodelid BIGINT DEFAULT 0 COMMENT 'bcm_extendsmodel',
    fentityid BIGINT DEFAULT 0 COMMENT 'bcm_entitymembertree',
    fscenarioid BIGINT DEFAULT 0 COMMENT 'bcm_scenemembertree',
    fyearid BIGINT DEFAULT 0 COMMENT 'bcm_fymembertree',
    fperiodid BIGINT DEFAULT 0 COMMENT 'bcm_periodmembertree',
    fcurrencyid BIGINT DEFAULT 0 COMMENT 'bcm_currencymembertree'
);
