package com.torneno.process.engine;

/** The process engine (the one that runs process models outside EPEx). */
public interface ProcessEngineService {
}
