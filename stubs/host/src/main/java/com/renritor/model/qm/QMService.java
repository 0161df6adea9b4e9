// Stand-in for the maker's query manager service.
package com.renritor.model.qm;

public interface QMService {
}
