package com.esri.arcgis.portal.admin.core.util;

import com.esri.arcgis.discovery.CommonLogCode;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.portal.util.FileUtil;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Rewrites content files from their tokenized templates: each token (a key of the patterns)
 * is replaced by its value.
 */
public class URLUpdaterCallable implements Callable<Void> {
    private final List<String> targetFiles;
    private final Map<String, String> templateFiles;
    private final Map<String, String> patterns;
    private final Logger logger;

    /**
     * @param targetFiles the content files to rewrite
     * @param templateFiles the template file of each content file
     * @param patterns the value of each token
     */
    public URLUpdaterCallable(List<String> targetFiles, Map<String, String> templateFiles, Map<String, String> patterns,
            Logger logger) {
        this.targetFiles = targetFiles;
        this.templateFiles = templateFiles;
        this.patterns = patterns;
        this.logger = logger;
    }

    @Override
    public Void call() throws Exception {
        for (String target : targetFiles) {
            String template = templateFiles.get(target);
            if (!new File(template).isFile()) {
                logger.log(Level.VERBOSE, CommonLogCode.NO_CODE, template);
                continue;
            }
            String content = FileUtil.readFileAsString(template);
            for (Map.Entry<String, String> pattern : patterns.entrySet()) {
                content = content.replace(pattern.getKey(), pattern.getValue());
            }
            FileUtil.writeStringToFile(target, content, true);
        }
        return null;
    }
}
