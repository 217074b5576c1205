package com.garsalix.ofd.executes.entity;

/** 骑缝章印章数据，仅由已废弃的qfz(Map)保存*/
public class QfzSealData {
}
